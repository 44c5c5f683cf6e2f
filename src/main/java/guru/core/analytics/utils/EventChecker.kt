package guru.core.analytics.utils

object EventChecker {
    /**
     * Only ASCII letters, digits and underscore pass; an empty name has no match.
     */
    private val nonAlphaNumeric = Regex("[^a-zA-Z0-9_]")

    fun containsNonAlphaNumeric(name: String): Boolean {
        return nonAlphaNumeric.containsMatchIn(name)
    }

    /**
     * Checking the passed char is a-z or A-Z
     */
    fun isAlphabet(char: Char): Boolean {
        return (char in 'a'..'z') || (char in 'A'..'Z')
    }
}
