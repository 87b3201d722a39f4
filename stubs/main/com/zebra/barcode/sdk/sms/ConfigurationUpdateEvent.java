// Stand-in for the Zebra scanner SDK's configuration-update event (the SDK is not served); the app
// only hands it on to the engine.
package com.zebra.barcode.sdk.sms;

public class ConfigurationUpdateEvent {
}
