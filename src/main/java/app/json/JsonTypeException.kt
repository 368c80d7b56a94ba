/*
 * An unchecked exception that carries only a message.
 */
package app.json

class JsonTypeException(message: String) : RuntimeException(message)
