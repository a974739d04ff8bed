/*
 * Empty JUnit 3 test case base class that adds no members.
 */
package org.zenrolix.test;

import junit.framework.TestCase;

public class ZenrolixTestBase extends TestCase
{
}
