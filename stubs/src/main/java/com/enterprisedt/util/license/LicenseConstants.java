package com.enterprisedt.util.license;

/**
 * Stand-in for the base class of the in-tree LicenseReader (the commercial library it comes from
 * is not served by any registry). The reader uses none of its members.
 */
public class LicenseConstants
{
}
