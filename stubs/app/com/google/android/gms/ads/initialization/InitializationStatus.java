// Stand-in for Google's ads library: the state reported when initialization completes.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
