/**
 * Declares an empty singleton object with no members or behaviour.
 */
object Extra
