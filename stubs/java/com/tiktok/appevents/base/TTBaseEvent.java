// Stand-in for the TikTok Business SDK's event: a name, an optional event id and properties.
package com.tiktok.appevents.base;

import org.json.JSONException;
import org.json.JSONObject;

public final class TTBaseEvent {
  private final String name;
  private final String eventId;
  private final JSONObject properties;

  private TTBaseEvent(Builder b) {
    name = b.name;
    eventId = b.eventId;
    properties = b.properties;
  }

  public static Builder newBuilder(String name) { return new Builder(name, null); }

  public static Builder newBuilder(String name, String eventId) { return new Builder(name, eventId); }

  @Override
  public String toString() {
    return name + (eventId == null ? "" : " id=" + eventId) + " " + properties;
  }

  public static final class Builder {
    final String name;
    final String eventId;
    final JSONObject properties = new JSONObject();

    Builder(String name, String eventId) {
      this.name = name;
      this.eventId = eventId;
    }

    public Builder addProperty(String key, Object value) {
      try {
        properties.put(key, value);
      } catch (JSONException e) {
        throw new IllegalArgumentException(key, e);
      }
      return this;
    }

    public TTBaseEvent build() { return new TTBaseEvent(this); }
  }
}
