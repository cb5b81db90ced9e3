// Stand-in for the Bravotra SDK, an ad mediation service that is not rebuilt here.
package com.bravotra.adapter;

public final class BravoTraAdapter {
}
