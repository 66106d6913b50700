/** Stand-in for the mdfx module: only what the client calls. */
module com.sandec.mdfx {
    requires transitive javafx.controls;
    exports com.sandec.mdfx;
}
