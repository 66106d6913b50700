/** Stand-in for the jpro webapi module: only what the client calls. */
module jpro.webapi {
    exports com.jpro.webapi;
}
