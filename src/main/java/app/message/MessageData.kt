package app.message

import app.core.TaggedDelegate

/** A web message: a string or an array buffer, and the ports that came with it. */
class MessageData(@JvmField val data: Any?, @JvmField val ports: Array<TaggedDelegate?>)
