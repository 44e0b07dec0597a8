package com.fentarex.android

/** An error raised by the SDK; [code] tells its kind. */
class FentarexError(val code: String, message: String) : Exception(message) {
    companion object {
        const val NOT_AUTHENTICATED = "not_authenticated"
        const val SERVER = "server"

        fun notAuthenticated() = FentarexError(NOT_AUTHENTICATED, "[Fentarex] not authenticated")

        fun server(message: String) = FentarexError(SERVER, message)
    }
}
