package com.meta.android.mpg.mix.signature;

import java.util.ArrayList;
import java.util.List;

/**
 * The signed entry names of a zip, in signature order.
 */
public class SignatureDigest {
    private final List<String> names;

    public SignatureDigest(List<String> names) {
        this.names = new ArrayList<>(names);
    }

    /**
     * @return the position of the name in signature order, or -1 when it is not signed
     */
    public int indexOf(String name) {
        return names.indexOf(name);
    }
}
