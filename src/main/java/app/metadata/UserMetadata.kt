package app.metadata

/**
 * The metadata kept about the app's user.
 */
class UserMetadata
