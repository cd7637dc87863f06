/*
 * Orders phrases from most to least important, counting a missing importance as 0.
 */
package com.norvotia.followread.ui.player

import com.norvotia.followread.api.models.CoreAnalysisResponse

internal class PhraseImportanceComparator : Comparator<CoreAnalysisResponse.Phrase> {
    /**
     * The arguments are swapped to sort in descending order: importance 5 against 2 gives
     * compareValues(2, 5) < 0, so 5 sorts first.
     */
    override fun compare(a: CoreAnalysisResponse.Phrase, b: CoreAnalysisResponse.Phrase): Int =
        compareValues(b.importance ?: 0, a.importance ?: 0)
}
