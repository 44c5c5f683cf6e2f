package guru.core.analytics.data.api.logging

enum class Level {
    /** One line for the request (method, URL, body size) and one for the response (code, URL, time). */
    BASIC
}
