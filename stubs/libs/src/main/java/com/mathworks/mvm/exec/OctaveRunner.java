/*
 * Stand-in for the host program's engine (com.mathworks.mvm.exec): runs the host's code (the .m
 * language) in GNU Octave ("octave-cli"). Each request runs in its own octave-cli process, in the
 * host's current folder, with the host's path (jmi.MatlabPath) added to Octave's path. The request
 * is written as a script file whose values are Octave literals; the script writes its outputs, or
 * the error with its stack, and the current folder at its end to a result file read back here.
 * Octave's output lines go to the request's writers, one write per line.
 */
package com.mathworks.mvm.exec;

import com.mathworks.jmi.MatlabPath;
import com.mathworks.services.Prefs;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class OctaveRunner {
    private static final String COMMAND = "octave-cli";
    private static Boolean sAvailable;
    private static final Set<Process> sRunning = ConcurrentHashMap.newKeySet();
    private static final Set<Process> sInterrupted = ConcurrentHashMap.newKeySet();

    /**
     * Octave code in front of every request: a script (the "1;") that defines the writers of the
     * result file.
     */
    private static final String HEADER = String.join("\n",
            "1;",
            "function h = dt_hex__(s)",
            "  h = sprintf('%02x', double(s));",
            "end",
            "function dt_put__(fid, v)",
            "  if ischar(v) && rows(v) <= 1",
            "    fprintf(fid, 'S %s\\n', dt_hex__(v));",
            "  elseif ischar(v)",
            "    dt_put__(fid, cellstr(v));",
            "  elseif iscell(v)",
            "    fprintf(fid, 'C %d\\n', numel(v));",
            "    for k = 1:numel(v)",
            "      dt_put__(fid, v{k});",
            "    end",
            "  elseif islogical(v)",
            "    fprintf(fid, 'L %d\\n', numel(v));",
            "    if numel(v) > 0",
            "      fprintf(fid, '%d\\n', v);",
            "    end",
            "  elseif isnumeric(v)",
            "    fprintf(fid, 'D %d\\n', numel(v));",
            "    if numel(v) > 0",
            "      fprintf(fid, '%.17g\\n', double(real(v)));",
            "    end",
            "  else",
            "    fprintf(fid, 'N\\n');",
            "  end",
            "end",
            "dt_out__ = {};",
            "dt_err__ = [];",
            "try",
            "  more off;",
            "  page_output_immediately(true);",
            "  warning('off', 'backtrace');",
            "  warning('off', 'Octave:shadowed-function');",
            "");

    private static final String FOOTER = String.join("\n",
            "",
            "catch dt_e__",
            "  dt_err__ = dt_e__;",
            "end",
            "dt_fid__ = fopen(dt_result__, 'w');",
            "fprintf(dt_fid__, 'CWD %s\\n', dt_hex__(pwd));",
            "if isempty(dt_err__)",
            "  fprintf(dt_fid__, 'OK %d\\n', numel(dt_out__));",
            "  for dt_k__ = 1:numel(dt_out__)",
            "    dt_put__(dt_fid__, dt_out__{dt_k__});",
            "  end",
            "else",
            "  fprintf(dt_fid__, 'ERR %s\\n', dt_hex__(dt_err__.message));",
            "  for dt_k__ = 1:numel(dt_err__.stack)",
            "    dt_s__ = dt_err__.stack(dt_k__);",
            "    fprintf(dt_fid__, 'F %s %s %d\\n', dt_hex__(dt_s__.file), dt_hex__(dt_s__.name), dt_s__.line);",
            "  end",
            "end",
            "fclose(dt_fid__);",
            "");

    private OctaveRunner() {
    }

    /**
     * Whether octave-cli can be run; asked once.
     */
    public static synchronized boolean isAvailable() {
        if (sAvailable == null) {
            try {
                Process process = new ProcessBuilder(COMMAND, "--version")
                        .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
                sAvailable = process.waitFor() == 0;
            } catch (IOException | InterruptedException e) {
                sAvailable = false;
            }
        }
        return sAvailable;
    }

    /**
     * Stops the requests that are running; they fail.
     */
    public static void interrupt() {
        for (Process process : sRunning) {
            sInterrupted.add(process);
            destroy(process);
        }
    }

    /**
     * Each request runs in a fresh octave-cli process, so variables that one evaluation sets are
     * gone by the next request, unlike MATLAB, whose base workspace keeps them between
     * evaluations; only the current folder carries over, read back by readResult and passed to
     * MatlabPath.setCWD.
     */
    public static void eval(String code, Writer out, Writer err) throws MvmExecutionException, InterruptedException {
        run("eval(" + literal(code) + ");", out, err, false);
    }

    /**
     * Calls the function; answers null for no output, the value for one, an Object[] for several.
     * Octave's logical values come back as boolean[], or as double[] when logicalAsDouble is set.
     */
    public static Object feval(String function, Object[] args, int nargout, Writer out, Writer err, boolean logicalAsDouble)
            throws MvmExecutionException, InterruptedException {
        StringBuilder call = new StringBuilder();
        StringBuilder outputs = new StringBuilder();
        for (int i = 1; i <= nargout; i++) {
            outputs.append(i > 1 ? ", " : "").append("dt_o").append(i).append("__");
        }
        if (nargout > 0) {
            call.append('[').append(outputs).append("] = ");
        }
        call.append("feval(").append(literal(function));
        for (Object arg : args) {
            call.append(", ").append(literal(arg));
        }
        call.append(");");
        if (nargout > 0) {
            call.append("\n  dt_out__ = {").append(outputs).append("};");
        }
        Object[] results = run(call.toString(), out, err, logicalAsDouble);
        if (nargout == 0) {
            return null;
        }
        return nargout == 1 ? results[0] : results;
    }

    private static Object[] run(String call, Writer out, Writer err, boolean logicalAsDouble)
            throws MvmExecutionException, InterruptedException {
        File dir = null;
        try {
            dir = Files.createTempDirectory("engine").toFile();
            File script = new File(dir, "request.m");
            File result = new File(dir, "result.txt");
            StringBuilder text = new StringBuilder("dt_result__ = ").append(literal(result.getAbsolutePath())).append(";\n");
            text.append(HEADER);
            List<File> path = MatlabPath.getPathFiles();
            StringBuilder addpath = new StringBuilder();
            for (File entry : path) {
                if (entry.isDirectory()) {
                    addpath.append(addpath.length() == 0 ? "" : ", ").append(literal(entry.getAbsolutePath()));
                }
            }
            if (addpath.length() > 0) {
                text.append("  addpath(").append(addpath).append(");\n");
            }
            text.append("  cd(").append(literal(MatlabPath.getCWD())).append(");\n  ").append(call).append(FOOTER);
            Files.write(script.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));

            ProcessBuilder builder = new ProcessBuilder(COMMAND, "--norc", "--quiet", "--no-history", "--no-window-system",
                    script.getAbsolutePath());
            builder.environment().put("DEPLOYTOOL_PREFDIR", Prefs.getPropertyDirectory());
            Process process;
            try {
                process = builder.start();
            } catch (IOException e) {
                throw failure(COMMAND + " cannot be run: " + e.getMessage(), new StackTraceElement[0]);
            }
            sRunning.add(process);
            try {
                process.getOutputStream().close();
                Thread outReader = pump(process.getInputStream(), out);
                Thread errReader = pump(process.getErrorStream(), err);
                try {
                    process.waitFor();
                } catch (InterruptedException e) {
                    destroy(process);
                    throw e;
                }
                // A program that Octave started and left running may keep the streams open.
                outReader.join(2000);
                errReader.join(2000);
                process.getInputStream().close();
                process.getErrorStream().close();
                flush(out);
                flush(err);
            } finally {
                sRunning.remove(process);
            }
            if (sInterrupted.remove(process)) {
                throw failure("The evaluation was interrupted.", new StackTraceElement[0]);
            }
            if (!result.exists()) {
                throw failure("The evaluation ended without an answer (" + COMMAND + " exit code " + process.exitValue() + ").",
                        new StackTraceElement[0]);
            }
            return readResult(result, script, logicalAsDouble);
        } catch (IOException e) {
            throw failure(e.toString(), new StackTraceElement[0]);
        } finally {
            if (dir != null) {
                for (File file : dir.listFiles()) {
                    file.delete();
                }
                dir.delete();
            }
        }
    }

    private static MvmExecutionException failure(String message, StackTraceElement[] frames) {
        return new MvmExecutionException(new MvmException(message, frames));
    }

    private static void destroy(Process process) {
        process.descendants().forEach(ProcessHandle::destroyForcibly);
        process.destroyForcibly();
    }

    private static Thread pump(final InputStream stream, final Writer writer) {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
                    for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                        if (writer != null) {
                            synchronized (writer) {
                                writer.write(line);
                            }
                        }
                    }
                } catch (IOException e) {
                    // The stream was closed.
                }
            }
        }, "Engine output");
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    private static void flush(Writer writer) {
        if (writer != null) {
            try {
                writer.flush();
            } catch (IOException e) {
                // Nothing to flush to.
            }
        }
    }

    private static Object[] readResult(File result, File script, boolean logicalAsDouble) throws IOException, MvmExecutionException {
        Iterator<String> lines = Files.readAllLines(result.toPath(), StandardCharsets.US_ASCII).iterator();
        String cwd = text(field(lines.next(), 1));
        if (!cwd.equals(MatlabPath.getCWD())) {
            MatlabPath.setCWD(cwd);
        }
        String status = lines.next();
        if (status.startsWith("ERR")) {
            List<StackTraceElement> frames = new ArrayList<StackTraceElement>();
            while (lines.hasNext()) {
                String[] frame = lines.next().split(" ", -1);
                String file = text(frame[1]);
                if (!file.isEmpty() && !new File(file).equals(script)) {
                    frames.add(new StackTraceElement("", text(frame[2]), file, Integer.parseInt(frame[3])));
                }
            }
            throw failure(text(field(status, 1)), frames.toArray(new StackTraceElement[0]));
        }
        Object[] values = new Object[Integer.parseInt(field(status, 1))];
        for (int i = 0; i < values.length; i++) {
            values[i] = readValue(lines, logicalAsDouble);
        }
        return values;
    }

    private static Object readValue(Iterator<String> lines, boolean logicalAsDouble) {
        String line = lines.next();
        int count = "CLD".indexOf(line.charAt(0)) >= 0 ? Integer.parseInt(field(line, 1)) : 0;
        switch (line.charAt(0)) {
            case 'S':
                return text(field(line, 1));
            case 'C':
                Object[] cell = new Object[count];
                boolean strings = true;
                for (int i = 0; i < count; i++) {
                    cell[i] = readValue(lines, logicalAsDouble);
                    strings &= cell[i] instanceof String;
                }
                return strings ? Arrays.copyOf(cell, count, String[].class) : cell;
            case 'L':
                if (logicalAsDouble) {
                    return readNumbers(lines, count);
                }
                boolean[] logicals = new boolean[count];
                for (int i = 0; i < count; i++) {
                    logicals[i] = !lines.next().trim().equals("0");
                }
                return logicals;
            case 'D':
                return readNumbers(lines, count);
            default:
                return null;
        }
    }

    private static double[] readNumbers(Iterator<String> lines, int count) {
        double[] numbers = new double[count];
        for (int i = 0; i < count; i++) {
            String number = lines.next().trim();
            numbers[i] = number.endsWith("Inf") ? (number.startsWith("-") ? Double.NEGATIVE_INFINITY : Double.POSITIVE_INFINITY)
                    : Double.parseDouble(number);
        }
        return numbers;
    }

    private static String field(String line, int index) {
        String[] fields = line.split(" ", -1);
        return index < fields.length ? fields[index] : "";
    }

    private static String text(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * The Octave literal of a Java value: a string in single quotes (quotes doubled, control
     * characters as char(n)), a number, a logical, a row of numbers or logicals, or a cell row.
     */
    static String literal(Object value) {
        if (value == null) {
            return "[]";
        }
        if (value instanceof String || value instanceof Character || value instanceof char[]) {
            String s = value instanceof char[] ? new String((char[]) value) : value.toString();
            StringBuilder parts = new StringBuilder("['");
            for (char c : s.toCharArray()) {
                if (c == '\'') {
                    parts.append("''");
                } else if (c < 0x20 || c == 0x7f) {
                    parts.append("' char(").append((int) c).append(") '");
                } else {
                    parts.append(c);
                }
            }
            return parts.append("']").toString();
        }
        if (value instanceof Boolean) {
            return value.toString();
        }
        if (value instanceof Double || value instanceof Float) {
            double d = ((Number) value).doubleValue();
            return Double.isNaN(d) ? "NaN" : Double.isInfinite(d) ? (d > 0 ? "Inf" : "-Inf") : Double.toString(d);
        }
        if (value instanceof Number) {
            return value.toString();
        }
        if (value instanceof Object[]) {
            StringBuilder cell = new StringBuilder("{");
            for (Object element : (Object[]) value) {
                cell.append(cell.length() > 1 ? ", " : "").append(literal(element));
            }
            return ((Object[]) value).length == 0 ? "cell(1, 0)" : cell.append('}').toString();
        }
        if (value instanceof boolean[]) {
            StringBuilder row = new StringBuilder("logical([");
            for (boolean b : (boolean[]) value) {
                row.append(b ? "1 " : "0 ");
            }
            return row.append("])").toString();
        }
        if (value.getClass().isArray() && value.getClass().getComponentType().isPrimitive()) {
            StringBuilder row = new StringBuilder("[");
            for (int i = 0; i < java.lang.reflect.Array.getLength(value); i++) {
                row.append(literal(java.lang.reflect.Array.get(value, i))).append(' ');
            }
            return row.append(']').toString();
        }
        throw new IllegalArgumentException("No host value for " + value.getClass().getName());
    }
}
