package com.torbetix.storemanager.model.parser;

/**
 * Parser type of the caller's user handler field. The caller keeps the field but never calls it,
 * so the type has no members.
 */
public class UserParser {
}
