/*
 * Episode and channel holders; every text field may be null.
 */
package fm.castbox.theme.lib.core.model

class Channel(val title: String?)

class Episode(val title: String?, val coverUrl: String?, val coverUrlBig: String?, val channel: Channel?, val radio: Boolean)
