package app.listener

/**
 * Something that user metadata can be handed to.
 */
interface MetadataSink
