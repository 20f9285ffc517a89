package com.microsoft.live;

/** Stand-in for the Live SDK's choice when an upload's name is taken: replace, fail, or take a free name. */
public enum OverwriteOption {
    Overwrite, DoNotOverwrite, Rename
}
