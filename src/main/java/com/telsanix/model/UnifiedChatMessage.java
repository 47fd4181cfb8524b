package com.telsanix.model;

import java.util.List;

/** A chat line or alert from any platform, in the one form the overlay and the pipeline use. */
public record UnifiedChatMessage(String id, Platform platform, long timestampMs, UserProfile author,
                                 String content, List<MessageSegment> segments, List<ChatBadge> badges,
                                 MessageType type) {}
