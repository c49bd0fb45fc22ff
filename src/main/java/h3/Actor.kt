package h3

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import app.datastore.internal.DataStoreLambda
import app.messaging.MessagingHelper
import kotlinx.coroutines.CoroutineScope

// The write actor: MessagingHelper kind 10 makes its queue and pending count and closes the queue
// when the scope ends; k_3 handles each message.
class WriteActor(scope: CoroutineScope, @JvmField val k_3: DataStoreLambda, completion: t.OnActorEnd) {
    private val parts = MessagingHelper(scope, completion, null)
    @JvmField val j = parts.first
    @JvmField val l = parts.third
    @JvmField val m = parts.fourth
}

// A push message: its fields in a Bundle, carried as a Parcel.
class PushMessage(@JvmField val data: Bundle) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeBundle(data)

    companion object {
        @JvmField val CREATOR = object : Parcelable.Creator<PushMessage> {
            override fun createFromParcel(source: Parcel) = PushMessage(source.readBundle(PushMessage::class.java.classLoader)!!)

            override fun newArray(size: Int) = arrayOfNulls<PushMessage>(size)
        }
    }
}
