// Stand-in for the ad verification SDK's view kinds in a visibility walk (no verification service here)
package com.iab.omid.library.startapp.walking;

public enum c_2 {
    PARENT_VIEW,
    UNDERLYING_VIEW,
    OBSTRUCTION_VIEW
}
