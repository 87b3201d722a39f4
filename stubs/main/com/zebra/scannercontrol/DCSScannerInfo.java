// Stand-in for the Zebra scanner SDK's scanner description (the SDK is not served); the app only
// hands it on to the engine.
package com.zebra.scannercontrol;

public class DCSScannerInfo {
}
