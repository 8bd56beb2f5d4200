/*
 * Records every log4j event as "logger|LEVEL|message" through the Cap appender on the root logger,
 * then checks what the project's Logger emits. The checks cover routing to a failure logger or to
 * per-task sub-loggers named "convfe.<id>", level filtering, progress lines, how loggers end and
 * the error code types. Logger and Cap.lines are shared global state, so every test first calls
 * Logger.init, strict mode and Cap.lines.clear. setup does this through a simple factory plus
 * sub-logger a.
 */
package obvelia.logging

import message.Severity
import org.apache.logging.log4j.Level
import org.apache.logging.log4j.core.LogEvent
import org.apache.logging.log4j.core.LoggerContext
import org.apache.logging.log4j.core.appender.AbstractAppender
import org.apache.logging.log4j.core.config.Property
import progress.model.ProgressDuration.*
import sdsplogger.ErrorCodeException
import java.io.File
import kotlin.test.*

object Cap : AbstractAppender("cap", null, null, true, Property.EMPTY_ARRAY) {
    // These lines are shared by all tests and emptied before each check, so an assertion sees only
    // its own output.
    val lines = mutableListOf<String>()
    override fun append(e: LogEvent) { lines += "${e.loggerName}|${e.level}|${e.message.formattedMessage}" }
    // Runs once, on first use of Cap. The appender must be started and attached before any event
    // can be captured.
    init { start(); LoggerContext.getContext(false).configuration.rootLogger.addAppender(this, null, null) }
}

class LoggingTest {
    private val a = GlobalTaskId("a")
    /**
     * The expected logger names start with "convfe." although the factory is given "ctx".
     */
    private fun setup(level: Level = Level.TRACE) {
        Logger.init(); Logger.isRelaxed = false; Cap.lines.clear()
        Logger.setSimpleFactory("ctx", false, level)
        Logger.addSubLogger(a); Logger.setSubLogger(a)
    }

    @Test
    fun routesByTaskAndLevel() {
        // No factory is set yet, so INFO goes to "failure-logger", DEBUG is dropped and ERROR
        // reports as disabled.
        Logger.init(); Logger.isRelaxed = false; Cap.lines.clear()
        assertFalse(Logger.isEnabled(Severity.ERROR))
        Logger.info("x", "C"); Logger.debug("no")
        // A second argument is a code and is prefixed as "C: ".
        assertEquals(listOf("failure-logger|INFO|C: x"), Cap.lines)
        setup(Level.WARN); Cap.lines.clear()
        // At WARN, info, debug and trace are all dropped, even when they carry codes.
        Logger.info("i"); Logger.debug("d", "D"); Logger.trace("t", "T"); Logger.warn("w"); Logger.error(FeModelError.message("e"))
        // warn adds the FEGW code, and the error message carries FEME plus the error's own title.
        assertEquals(listOf("convfe.a|WARN|FEGW: w", "convfe.a|ERROR|FEME: Fe Model Error: e"), Cap.lines)
        assertFalse(Logger.isEnabled(Severity.INFO))
        assertTrue(Logger.isEnabled(Severity.WARN))
        setup(); Cap.lines.clear()
        Logger.info("i"); Logger.debug("d"); Logger.trace("t", "T"); Logger.setProgress(3, 10)
        // At TRACE, everything passes. Step 3 of 10 is logged at DEBUG as "progress 3/10".
        assertEquals(listOf("convfe.a|INFO|i", "convfe.a|DEBUG|d", "convfe.a|TRACE|T: t", "convfe.a|DEBUG|progress 3/10"), Cap.lines)
    }

    @Test
    fun subLoggerIds() {
        setup()
        // The logger is registered as STANDARD but selected by an id without a duration, so
        // selection matches on the id.
        Logger.addSubLogger(GlobalTaskId("b", STANDARD))
        Logger.setSubLogger(GlobalTaskId("b")); Logger.info("b")
        // In strict mode, selecting an unregistered task throws ConvUnexpected. The part after the
        // code prefix is compared.
        assertEquals("No logger for c_task", assertFailsWith<ConvUnexpected> { Logger.setSubLogger(GlobalTaskId("c")) }.message?.substringAfter(": "))
        Logger.isRelaxed = true
        // In relaxed mode, the same unregistered id is accepted and logs under "convfe.c".
        Logger.setSubLogger(GlobalTaskId("c")); Logger.info("c")
        val n = NetTaskId(File("/d/m.net"), 3, "parse", STANDARD)
        // A net task's id joins "net", the index and the phase. Equality ignores the duration but
        // not the file.
        assertEquals("net-3.parse", n.id())
        assertEquals(n, NetTaskId(File("/d/m.net"), 3, "parse", INSTANT))
        assertNotEquals(n, NetTaskId(File("/d/k.net"), 3, "parse", STANDARD))
        Logger.isRelaxed = false
        // A logger registered as STANDARD is found again by an equal id made with INSTANT.
        Logger.addSubLogger(n); Logger.setSubLogger(NetTaskId(File("/d/m.net"), 3, "parse", INSTANT)); Logger.info("n")
        // Only INFO lines are kept, so lines from other levels do not disturb the check.
        assertEquals(listOf("convfe.b|INFO|b", "convfe.c|INFO|c", "convfe.net-3.parse|INFO|n"), Cap.lines.filter { "INFO" in it })
    }

    @Test
    fun endingLoggers() {
        setup(Level.DEBUG)
        var ran = 0
        // measureTime runs the block exactly once. It logs a COST start line and a COEND line with
        // the elapsed milliseconds.
        Logger.measureTime("job") { ran++ }
        assertEquals(1, ran)
        assertEquals("convfe.a|DEBUG|COST: Beginning job", Cap.lines[0])
        assertTrue(Cap.lines[1].matches(Regex("convfe.a\\|DEBUG\\|COEND: Finished job in \\d+ ms")))
        Cap.lines.clear()
        // finishCurrent ends a and leaves no current logger, so the next info goes to
        // "failure-logger".
        Logger.finishCurrent(); Logger.info("f")
        // A second finish has nothing to end and returns null.
        assertNull(Logger.finishCurrent())
        assertNull(Logger.currentId())
        // terminateAllLoggers ends b with a "terminated" line. a is already finished and logs
        // nothing more.
        Logger.addSubLogger(GlobalTaskId("b")); Logger.terminateAllLoggers()
        assertEquals(listOf("convfe.a|DEBUG|a finished", "failure-logger|INFO|f", "convfe.b|DEBUG|b terminated"), Cap.lines)
        // A finished logger can no longer be selected.
        assertFailsWith<ConvUnexpected> { Logger.setSubLogger(a) }
        // Adding a a second time must not add a second entry.
        setup(Level.DEBUG); Logger.addSubLogger(a); Cap.lines.clear()
        // a was never ended, so a validated shutdown warns about it.
        Logger.shutdownValidated()
        assertEquals(listOf("convfe.a|WARN|logger a was not ended at shutdown"), Cap.lines)
        // After that warning, terminateAllLoggersUnchecked still reaches a and finishes it.
        Cap.lines.clear(); Logger.terminateAllLoggersUnchecked()
        assertEquals(listOf("convfe.a|DEBUG|a finished"), Cap.lines)
        // After an unvalidated shutdown, progress and a validated shutdown log nothing.
        setup(Level.DEBUG); Logger.shutdownUnvalidated(); Cap.lines.clear()
        Logger.setProgress(1, 2); Logger.shutdownValidated()
        assertEquals(listOf(), Cap.lines)
        // setTestLogger selects a logger with the id "test" and returns it for direct use.
        Logger.setTestLogger(false, Level.DEBUG).info("t")
        assertEquals(GlobalTaskId("test"), Logger.currentId())
        Logger.setProgress(1, 2); Logger.terminateAllLoggers()
        assertEquals(listOf("convfe.test|INFO|t", "convfe.test|DEBUG|progress 1/2"), Cap.lines)
    }

    @Test
    fun errors() {
        // A failed ConvRequire throws with "code: title: text". Without text, only "code: title"
        // remains.
        assertEquals("FEME: Fe Model Error: bad", assertFailsWith<ErrorCodeException> { ConvRequire(false, FeModelError, "bad") }.message)
        assertEquals("ARGE: Bad Argument", assertFailsWith<ErrorCodeException> { ConvRequire(false, BadArgumentError) }.message)
        // When the condition holds, the lambda is never called; calling it would fail the test.
        ConvRequire(true, FeModelError) { fail() }
        val m = ReplacerError.message("x")
        // The replacer error's message takes ERROR severity, and its code's return value is 2.
        assertEquals(listOf<Any>(Severity.ERROR, "REER", "Replacer Error: x", 2), listOf(m.severity, m.code, m.text, m.errorCode.returnValue))
        // The DSP advisor error carries return value 3 and code DSPE. toString("") gives the name
        // and text.
        assertEquals(listOf<Any?>(3, "DSPE", "DspAdvisorError: y"), DspAdvisorError("y").let { listOf(it.returnValue, it.code, it.toString("")) })
        assertEquals(listOf<Any?>(4, "ISME"), listOf(SchedulerISMError.returnValue, SchedulerISMError.code))
        assertEquals("FLNE: t", ConvUnexpected(FlnConvError, "t").message)
        val e = RuntimeException("boom")
        assertEquals(e.stackTraceToString(), LogUtils.stackTrace(e))
        // LogUtils.exception puts the message and a newline before the full stack trace.
        assertEquals("boom\n" + e.stackTraceToString(), LogUtils.exception(e))
    }
}
