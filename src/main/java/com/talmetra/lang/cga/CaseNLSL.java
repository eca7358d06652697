/*
 * Stack layout oriented SOUTH that copies all six gaps of a given StackNLSL and sets
 * alternatingInset to the given inset.
 */
package com.talmetra.lang.cga;

import org.corebounce.graph.IGVNodeLayouterSL;
import org.corebounce.graph.StackNLSL;

public class CaseNLSL extends StackNLSL {
    public CaseNLSL(final StackNLSL nlsl, final int inset) {
        super(IGVNodeLayouterSL.Orientation.SOUTH, nlsl.getLeftGap(), nlsl.getHorizontalGap(), nlsl
                .getRightGap(), nlsl.getTopGap(), nlsl.getVerticalGap(), nlsl.getBottomGap());
        alternatingInset = inset;
    }
}
