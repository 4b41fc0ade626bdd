/*
 * Returns, oldest first, the message text of every entry logged under the native library's tag in
 * the current test, so tests can compare it with the Qt core calls they expect.
 */
package com.syrirel.shaftalignment;

import java.util.List;
import java.util.stream.Collectors;

import org.robolectric.shadows.ShadowLog;

/** The lines that the Qt core stand-in logged in this test. */
final class QtCoreLog
{
    static List<String> lines()
    {
        return ShadowLog.getLogsForTag("libshaftalignmentexe.so").stream().map(item -> item.msg).collect(Collectors.toList());
    }
}
