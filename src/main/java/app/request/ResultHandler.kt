/*
 * Subclasses call the send methods from any thread, and each posts a Message whose what code
 * handleMessage maps to the matching listener callback.
 */
package app.request

import android.os.Handler
import android.os.Looper
import android.os.Message
import app.source.ProgressDialogUtil

/**
 * Delivers start, success and error callbacks to a [Listener] on the main thread.
 */
abstract class ResultHandler<R> : Handler.Callback {
    private var listener: Listener<R>? = null
    var imageSource: ProgressDialogUtil<*>? = null
    /**
     * Passing this as the callback routes every posted message to handleMessage.
     */
    private val handler: Handler = Handler(Looper.getMainLooper(), this)

    fun sendError(throwable: Throwable) {
        handler.sendMessage(handler.obtainMessage(WHAT_ERROR, throwable))
    }

    fun sendStart() {
        handler.sendMessage(handler.obtainMessage(WHAT_START))
    }

    fun sendSuccess(result: R) {
        handler.sendMessage(handler.obtainMessage(WHAT_SUCCESS, result))
    }

    /**
     * Returns this so the call can be chained.
     */
    fun setListener(listener: Listener<R>): ResultHandler<R> {
        this.listener = listener
        return this
    }

    override fun handleMessage(msg: Message): Boolean {
        // A message handled while no listener is set is dropped.
        listener?.let {
            when (msg.what) {
                WHAT_START -> it.onStart()
                // The cast is unchecked; obj holds whatever sendSuccess passed as R.
                WHAT_SUCCESS -> it.onSuccess(@Suppress("UNCHECKED_CAST") (msg.obj as R))
                WHAT_ERROR -> it.onError(msg.obj as Throwable)
            }
        }
        // Returning false lets the Handler fall through to its own handleMessage.
        return false
    }

    interface Listener<T> {

        fun onStart()

        fun onSuccess(result: T)

        fun onError(throwable: Throwable)
    }

    companion object {
        private const val WHAT_START = 1
        private const val WHAT_SUCCESS = 0
        private const val WHAT_ERROR = 2
    }
}
