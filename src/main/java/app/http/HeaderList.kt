package app.http

/** Header names and values, one after the other. */
class HeaderList(@JvmField val namesAndValues: Array<String>)
