// Stand-in for the TikTokLiveJava library's type, written from the mod's callers.
// Protobuf wire format (proto3), field numbers of the stand-in's own choosing:
//   message ProtoMessageFetchResult {
//     string push_server = 1;                 // wss:// URL of the push server
//     repeated RouteParam route_params = 2;   // map<string,string>
//   }
//   message RouteParam { string key = 1; string value = 2; }
// Unknown fields are skipped. Services encode it with CodedOutputStream.
package io.github.jwdeveloper.tiktok.messages.webcast;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class ProtoMessageFetchResult {
    // tag = field number << 3 | wire type 2 (length-delimited)
    private static final int PUSH_SERVER_TAG = 1 << 3 | 2, ROUTE_PARAMS_TAG = 2 << 3 | 2;
    private static final int KEY_TAG = 1 << 3 | 2, VALUE_TAG = 2 << 3 | 2;

    private final String pushServer;
    private final Map<String, String> routeParams;

    private ProtoMessageFetchResult(String pushServer, Map<String, String> routeParams) {
        this.pushServer = pushServer;
        this.routeParams = Collections.unmodifiableMap(routeParams);
    }

    /** Never null: "" when absent. */
    public String getPushServer() { return pushServer; }

    public Map<String, String> getRouteParamsMap() { return routeParams; }

    public static ProtoMessageFetchResult parseFrom(byte[] data) throws InvalidProtocolBufferException {
        var in = CodedInputStream.newInstance(data);
        String pushServer = "";
        Map<String, String> params = new LinkedHashMap<>();
        try {
            for (int tag; (tag = in.readTag()) != 0; ) {
                if (tag == PUSH_SERVER_TAG) {
                    pushServer = in.readStringRequireUtf8();
                } else if (tag == ROUTE_PARAMS_TAG) {
                    int limit = in.pushLimit(in.readRawVarint32());
                    String key = "", value = "";
                    for (int t; (t = in.readTag()) != 0; ) {
                        if (t == KEY_TAG) key = in.readStringRequireUtf8();
                        else if (t == VALUE_TAG) value = in.readStringRequireUtf8();
                        else if (!in.skipField(t)) break;
                    }
                    in.checkLastTagWas(0);
                    in.popLimit(limit);
                    params.put(key, value);
                } else if (!in.skipField(tag)) {
                    break;
                }
            }
            in.checkLastTagWas(0);
        } catch (InvalidProtocolBufferException e) {
            throw e;
        } catch (IOException e) {
            throw new InvalidProtocolBufferException(e);
        }
        return new ProtoMessageFetchResult(pushServer, params);
    }
}
