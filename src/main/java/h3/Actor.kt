/*
 * Holds the write actor's parts, taken from one MessagingHelper, and a Parcelable push message
 * that crosses processes as a single Bundle.
 */
package h3

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import app.datastore.internal.DataStoreLambda
import app.messaging.MessagingHelper
import kotlinx.coroutines.CoroutineScope

// The write actor: MessagingHelper kind 10 makes its queue and pending count and closes the queue
// when the scope ends; handler handles each message.
class WriteActor(scope: CoroutineScope, @JvmField val handler: DataStoreLambda, completion: t.OnActorEnd) {
    /**
     * The helper is built once and its parts are copied into fields. The fields therefore keep
     * what the helper held at construction.
     */
    private val parts = MessagingHelper(scope, completion, null)
    @JvmField val scope = parts.first
    @JvmField val queue = parts.third
    @JvmField val counter = parts.fourth
}

// A push message: its fields in a Bundle, carried as a Parcel.
class PushMessage(@JvmField val data: Bundle) : Parcelable {
    override fun describeContents() = 0

    /**
     * Only the Bundle is written. createFromParcel reads it back in the same form, so a round trip
     * keeps every field.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeBundle(data)

    companion object {
        @JvmField val CREATOR = object : Parcelable.Creator<PushMessage> {
            // Reads with this class's loader so the Bundle's values can be unmarshalled; a Parcel
            // holding no Bundle throws here.
            override fun createFromParcel(source: Parcel) = PushMessage(source.readBundle(PushMessage::class.java.classLoader)!!)

            // Used for typed arrays, with every slot starting null.
            override fun newArray(size: Int) = arrayOfNulls<PushMessage>(size)
        }
    }
}
