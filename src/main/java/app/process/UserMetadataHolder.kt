/*
 * Holds a UserMetadata value as a MetadataSink.
 */
package app.process

import app.listener.MetadataSink
import app.metadata.UserMetadata

class UserMetadataHolder(val userMetadata: UserMetadata) : MetadataSink
