/*
 * Describes one tool entry with its id, text, image Int and category, and each enum carries a
 * fixed integer code.
 */
package com.cydenex.wtools.models

class Feature(
    var featureId: FeatureId,
    var name: String,
    var descrption: String,
    var image: Int,
    var featureCategory: FeatureCategory
) {
    /**
     * The integer ids are explicit, so reordering constants leaves them unchanged.
     */
    enum class FeatureId(val id: Int) {
        AudioConvert(id = 1), AudioPitch(id = 2), VideoToGif(id = 3), VideoToAudio(id = 4)
    }

    enum class FeatureCategory(val category: Int) {
        Audio(category = 1), Video(category = 2), Pdf(category = 3)
    }
}
