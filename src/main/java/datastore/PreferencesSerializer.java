/*
 * Decodes stored preferences from a stream into a PreferenceMap through a static companion
 * instance, and turns a malformed-protobuf error into a FetchException that keeps the original
 * error as its cause.
 */
package datastore;

import app.runtime.ConstructorMarker;
import app.runtime.KotlinIntrinsics;
import app.store.FetchException;

import androidx.datastore.preferences.protobuf.InvalidProtocolBufferException;

import java.io.InputStream;

public abstract class PreferencesSerializer {
    public static final SerializerCompanion companion = new SerializerCompanion(null);

    public static final class SerializerCompanion {
        private SerializerCompanion() {
        }

        public SerializerCompanion(ConstructorMarker marker) {
            this();
        }

        /**
         * Only InvalidProtocolBufferException is converted. The input stream is not closed here,
         * so the caller still owns it.
         */
        public final PreferenceMap parseFrom(InputStream input) throws FetchException {
            KotlinIntrinsics.checkNotNullParameter(input, "input");
            try {
                PreferenceMap map = PreferenceMap.parseFrom(input);
                KotlinIntrinsics.checkNotNullExpressionValue(map, "{\n                PreferencesProto.PreferenceMap.parseFrom(input)\n            }");
                return map;
            } catch (InvalidProtocolBufferException e) {
                throw new FetchException("Unable to parse preferences proto.", e);
            }
        }
    }
}
