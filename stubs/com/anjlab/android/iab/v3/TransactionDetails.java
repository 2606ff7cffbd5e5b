// Stand-in for the in-app billing library's TransactionDetails: it carries nothing.
package com.anjlab.android.iab.v3;

public class TransactionDetails {
}
