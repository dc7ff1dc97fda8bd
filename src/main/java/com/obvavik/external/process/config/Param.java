package com.obvavik.external.process.config;

import com.obvavik.external.ant.Parameter;

/**
 * Nested &lt;param name=".." value=".."/&gt; element: one XSLT parameter.
 */
public final class Param extends Parameter {
}
