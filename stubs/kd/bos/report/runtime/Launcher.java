package kd.bos.report.runtime;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.context.RequestContext;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.EntityStore;

/**
 * Stand-in for the platform's client: plays a user on report forms. Arguments: a data file (loaded
 * into the entity store) and a session file (or standard input) of line commands, # for comments:
 * <pre>
 * user &lt;userId&gt; &lt;orgId&gt;
 * open &lt;formId&gt; [pageId] [key=value ...]   (custom params; query.&lt;item&gt;=&lt;value&gt; goes into the query param)
 * set &lt;field&gt; [value]                     (ids comma-separated, dates yyyy-MM-dd, nothing to clear)
 * search
 * pick &lt;field&gt;
 * click &lt;row&gt; &lt;field&gt;
 * select &lt;row&gt; [row ...]
 * op &lt;operateKey&gt;
 * close &lt;formId&gt;
 * rows &lt;json array of row objects&gt;
 * </pre>
 * Each command is echoed ("&gt; ...") and followed by what the platform shows, indented.
 */
public class Launcher {
    private final PrintStream out;
    private ReportForm form;

    public Launcher(PrintStream out) {
        this.out = out;
    }

    public static void main(String[] args) throws IOException {
        EntityStore.load(args[0]);
        try (BufferedReader in = args.length > 1 ? Files.newBufferedReader(Path.of(args[1]), StandardCharsets.UTF_8)
            : new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            new Launcher(System.out).run(in);
        }
    }

    public void run(BufferedReader in) throws IOException {
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            execute(line);
        }
    }

    /** Runs one command line and prints what it shows. */
    public void execute(String line) {
        line = line.trim();
        if (line.isEmpty() || line.startsWith("#")) {
            return;
        }
        out.println("> " + line);
        RuntimeException error = null;
        try {
            command(line.split("\\s+"), line);
        } catch (RuntimeException e) {
            error = e;
        }
        if (form != null) {
            form.takeLog().forEach(l -> out.println("  " + l));
        }
        if (error != null) {
            out.println("  error: " + error + (error.getStackTrace().length > 0 ? " at " + error.getStackTrace()[0] : ""));
        }
    }

    /** The form the commands act on: the one opened last. */
    public ReportForm getForm() {
        return form;
    }

    private void command(String[] words, String line) {
        String rest = line.substring(words[0].length()).trim();
        if ("user".equals(words[0])) {
            RequestContext.set(Long.parseLong(words[1]), Long.parseLong(words[2]));
            out.println("  user " + words[1] + ", org " + words[2]);
            return;
        }
        if ("open".equals(words[0])) {
            String pageId = null;
            Map<String, Object> params = new LinkedHashMap<>();
            ReportQueryParam queryParam = new ReportQueryParam();
            for (int i = 2; i < words.length; i++) {
                int eq = words[i].indexOf('=');
                if (eq < 0) {
                    pageId = words[i];
                } else if (words[i].startsWith("query.")) {
                    queryParam.getFilter().addFilterItem(words[i].substring(6, eq), words[i].substring(eq + 1));
                } else {
                    params.put(words[i].substring(0, eq), words[i].substring(eq + 1));
                }
            }
            form = new ReportForm(words[1], pageId, params, queryParam);
            form.open();
            return;
        }
        if (form == null) {
            throw new IllegalStateException("no form is open");
        }
        switch (words[0]) {
            case "set":
                String value = rest.substring(words[1].length()).trim();
                form.setValue(words[1], value.isEmpty() ? null : value);
                break;
            case "search":
                form.search();
                break;
            case "pick":
                form.pick(words[1]);
                break;
            case "click":
                form.click(Integer.parseInt(words[1]), words[2]);
                break;
            case "select":
                int[] rows = new int[words.length - 1];
                for (int i = 1; i < words.length; i++) {
                    rows[i - 1] = Integer.parseInt(words[i]);
                }
                form.select(rows);
                break;
            case "op":
                form.operate(words[1]);
                break;
            case "close":
                form.close(words[1]);
                break;
            case "rows":
                List<Map<String, Object>> objects = new ArrayList<>();
                for (Object object : (List<?>) JSON.parse(rest, Feature.OrderedField)) {
                    objects.add((JSONObject) object);
                }
                form.putRows(objects);
                break;
            default:
                throw new IllegalArgumentException("unknown command " + words[0]);
        }
    }
}
