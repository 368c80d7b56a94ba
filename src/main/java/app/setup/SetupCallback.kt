/*
 * A marker interface with no members, passed around as a callback.
 */
package app.setup

interface SetupCallback
