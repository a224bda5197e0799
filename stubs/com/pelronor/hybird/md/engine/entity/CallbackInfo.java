// Stand-in for the MD hybrid engine's reply to a page call (the engine is its maker's and not served).
package com.pelronor.hybird.md.engine.entity;

public class CallbackInfo {
    public String callbackId;
    public String data;
    public String error;
}
