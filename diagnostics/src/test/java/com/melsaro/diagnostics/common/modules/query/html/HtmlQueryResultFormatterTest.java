package com.melsaro.diagnostics.common.modules.query.html;

import static org.junit.Assert.assertEquals;

import com.melsaro.diagnostics.common.data.graph.query.AppContentsQueryResult;
import com.melsaro.diagnostics.common.data.graph.query.RecordQuery;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.util.HashMap;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.junit.Test;

public class HtmlQueryResultFormatterTest {

    @Test
    public void discoveryMapOfAnAppWithoutContentsIsAnEmptyDiagram() throws Exception {
        Request request = new Request() {
            public String getParameter(String name) {
                return "subformat".equals(name) ? "discoveryMap" : null;
            }
        };
        final ByteArrayOutputStream body = new ByteArrayOutputStream();
        final ServletOutputStream out = new ServletOutputStream() {
            public void write(int b) {
                body.write(b);
            }
        };
        HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { HttpServletResponse.class },
                (proxy, method, args) -> "getOutputStream".equals(method.getName()) ? out : null);
        HttpQueryResult hqr = new HttpQueryResult(null, request, response, "", new AppContentsQueryResult(),
                new RecordQuery(new HashMap<String, String>(), null, false), 0, null);

        new HtmlQueryResultFormatter().sendResponse(hqr);

        String xml = body.toString("UTF-8");
        assertEquals("</diagram>", xml.substring(xml.indexOf('>', xml.indexOf("<diagram")) + 1).trim());
    }
}
