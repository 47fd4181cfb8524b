package com.telsanix.model;

/** One piece of a message's content, in order. */
public sealed interface MessageSegment {
    record TextSegment(String text) implements MessageSegment {}
}
