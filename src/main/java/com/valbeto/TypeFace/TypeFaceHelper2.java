package com.valbeto.TypeFace;

/**
 * The same texts as TypeFaceHelper, under the name the action bar title uses.
 */
public class TypeFaceHelper2 extends TypeFaceHelper {
}
