// Stand-in for Play services' Api (outside service): a key whose type parameter is the type of its options.
package com.google.android.gms.common.api;

public class Api<O> {
}
