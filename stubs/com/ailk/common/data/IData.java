// Stand-in for the outside data library's IData: a map of named values.
package com.ailk.common.data;

import java.util.Map;

public interface IData extends Map<String, Object> {
}
