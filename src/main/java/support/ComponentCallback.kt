/*
 * A marker interface with no members.
 */
package support

interface ComponentCallback
