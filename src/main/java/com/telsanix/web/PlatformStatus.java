package com.telsanix.web;

// ── Status model ──────────────────────────────────────────────────────────

record PlatformStatus(boolean enabled, boolean connected, boolean connecting, String channel) {}
