/*
 * Declares an empty public class holding no fields, methods or behaviour.
 */
package obrato.zenda3.masterfoods.user;

public class ImageAdapter {}
