/*
 * Groups four test classes into one JUnit 4 suite that runs them together.
 */
package brivibex.dcr;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;

@RunWith(Suite.class)
@Suite.SuiteClasses({ AdHocTester.class
        , ChangeRequestLogTests.class
        , queryJSONObjectTest.class
        , RouterTest.class
})
public class ReltioConnectTestSuite
{
}
