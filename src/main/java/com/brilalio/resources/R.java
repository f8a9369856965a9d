package com.brilalio.resources;

public final class R {

    private R() { }
}
