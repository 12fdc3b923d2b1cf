// Stand-in for the Play services Tasks OnCompleteListener, under the name the code uses.
package com.google.android.gms.b;

public interface b_2<T> {
    void a(f<T> task);
}
