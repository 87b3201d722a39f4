// Stand-in for the Zebra scanner SDK's firmware-update event (the SDK is not served); the app only
// hands it on to the engine.
package com.zebra.scannercontrol;

public class FirmwareUpdateEvent {
}
