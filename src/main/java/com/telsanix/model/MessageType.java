package com.telsanix.model;

/** Kind of a chat line: plain chat, or a notification that may play its own sound. */
public enum MessageType {
    CHAT, SUBSCRIPTION, FOLLOW, DONATION
}
