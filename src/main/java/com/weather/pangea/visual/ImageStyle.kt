package com.weather.pangea.visual

/**
 * How an image marker is drawn. The values are copied from the options when the style is made, so
 * later changes to the same options do not reach it.
 */
class ImageStyle(options: ImageStyleOptions) {
    /** The id of the image to show. */
    val source: String? = options.source
    val anchor: Anchor = options.anchor
    val scale: Double = options.scale

    /** Degrees clockwise. */
    val rotation: Double = options.rotation

    /** From 0.0 (hidden) to 1.0 (opaque). */
    val opacity: Double = options.opacity

    /**
     * Compares the copied values, so two styles built from equal options are equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ImageStyle) return false
        return source == other.source && anchor == other.anchor && scale == other.scale &&
            rotation == other.rotation && opacity == other.opacity
    }

    override fun hashCode(): Int {
        // A null source hashes to 0 through Kotlin's nullable hashCode.
        var result = source.hashCode()
        result = 31 * result + anchor.hashCode()
        result = 31 * result + scale.hashCode()
        result = 31 * result + rotation.hashCode()
        result = 31 * result + opacity.hashCode()
        return result
    }

    override fun toString(): String =
        "ImageStyle(source=$source, anchor=$anchor, scale=$scale, rotation=$rotation, opacity=$opacity)"
}

/**
 * Builder for an [ImageStyle]. Each `with` call changes these options and returns them.
 */
class ImageStyleOptions {
    /**
     * Defaults: no source, centered, scale 1, no rotation, fully opaque.
     */
    var source: String? = null
        private set
    var anchor: Anchor = Anchor.CENTER
        private set
    var scale: Double = 1.0
        private set
    var rotation: Double = 0.0
        private set
    var opacity: Double = 1.0
        private set

    /**
     * apply returns this same options object, so the calls chain.
     */
    fun withSource(source: String): ImageStyleOptions = apply { this.source = source }

    fun withAnchor(anchor: Anchor): ImageStyleOptions = apply { this.anchor = anchor }

    fun withScale(scale: Double): ImageStyleOptions = apply { this.scale = scale }

    fun withRotation(rotation: Double): ImageStyleOptions = apply { this.rotation = rotation }

    fun withOpacity(opacity: Double): ImageStyleOptions = apply { this.opacity = opacity }
}
