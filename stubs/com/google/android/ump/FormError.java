/*
 * Stand-in for the User Messaging Platform (consent) SDK, which no registry here serves: only
 * what MainActivity calls. Consent is settled locally: the update succeeds and allows ads, no
 * consent form is needed, and privacy options are offered.
 */
package com.google.android.ump;

public class FormError {
}
