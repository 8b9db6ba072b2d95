package jalsatra

/**
 * A failed check, which can be caught as a JalsatraException like other errors.
 */
class CheckException(message: String) extends JalsatraException(message)
