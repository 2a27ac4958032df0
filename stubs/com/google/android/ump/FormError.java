// Stand-in for the User Messaging Platform (stubs/), which no registry here serves: only what the app calls.
package com.google.android.ump;

/** Why a consent form failed; this stand-in's forms never fail. */
public final class FormError {
    /**
     * Has no code or message, unlike UMP.
     */
    private FormError() {}
}
