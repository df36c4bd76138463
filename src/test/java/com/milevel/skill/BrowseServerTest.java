package com.milevel.skill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.milevel.utils.HttpUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The backend replacement's search rules (c=product&a=search), as ProductListActivity asks them. */
public class BrowseServerTest extends AppTest {

	/** All the rows, page after page (full pages of 10 until an empty one), searched from the test position. */
	private static List<JSONObject> search(String... params) throws Exception {
		Map<String, String> query = new HashMap<String, String>();
		query.put("xnum", "30.2590");
		query.put("ynum", "120.1490");
		for (int i = 0; i < params.length; i += 2) {
			query.put(params[i], params[i + 1]);
		}
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (int page = 1; ; page++) {
			query.put("page", String.valueOf(page));
			JSONObject reply = HttpUtils.post("http://api.example/index.php?m=android&c=product&a=search", query);
			assertEquals("success", reply.getString("type"));
			JSONArray list = reply.getJSONArray("list");
			assertEquals(rows.size(), (page - 1) * 10);
			assertTrue(list.length() <= 10);
			for (int i = 0; i < list.length(); i++) {
				rows.add(list.getJSONObject(i));
			}
			if (list.length() < 10) {
				return rows;
			}
		}
	}

	private static List<Integer> ids(List<JSONObject> rows) throws Exception {
		List<Integer> ids = new ArrayList<Integer>();
		for (JSONObject row : rows) {
			ids.add(row.getInt("id"));
		}
		return ids;
	}

	@Test
	public void filtersKeepOnlyTheMatchingSkills() throws Exception {
		TestHost.start(TestHost.POSITION);
		// a top category takes in its children's skills
		assertTrue(ids(search("nodeid", "2")).containsAll(Arrays.asList(1, 2)));
		for (JSONObject row : search("nodeid", "2")) {
			assertTrue(row.toString(), Arrays.asList(16, 17, 25).contains(row.getInt("nodeid")));
		}
		assertTrue(ids(search("nodeid", "1")).contains(3));
		assertTrue(!ids(search("nodeid", "17")).contains(2));
		// keyword: in the title or in the content
		assertTrue(ids(search("keyword", "西湖")).containsAll(Arrays.asList(2, 3, 10)));
		for (JSONObject row : search("keyword", "西湖")) {
			assertTrue((row.getString("title") + row.getString("content")).contains("西湖"));
		}
		// sex 1 男, 2 女
		assertTrue(ids(search("sex", "2")).containsAll(Arrays.asList(4, 5, 6, 11)));
		for (String[] sex : new String[][] { { "1", "男" }, { "2", "女" } }) {
			for (JSONObject row : search("sex", sex[0])) {
				assertEquals(sex[1], row.getString("sex"));
			}
		}
		// age 1: 18-25, 2: 26-35, 3: 36-45, 4: over 45
		int[][] ages = { { 18, 25 }, { 26, 35 }, { 36, 45 }, { 46, 200 } };
		for (int a = 1; a <= 4; a++) {
			for (JSONObject row : search("age", String.valueOf(a))) {
				assertTrue(a + ": " + row, row.getInt("age") >= ages[a - 1][0] && row.getInt("age") <= ages[a - 1][1]);
			}
		}
		assertTrue(ids(search("age", "1")).contains(5));
		assertTrue(ids(search("age", "4")).contains(8));
		// range 1: 1 km, 2: 3 km, 3: 5 km from xnum/ynum
		int[] metres = { 1000, 3000, 5000 };
		for (int r = 1; r <= 3; r++) {
			for (JSONObject row : search("range", String.valueOf(r))) {
				assertTrue(row.toString(), row.getInt("range") <= metres[r - 1]);
			}
		}
		assertTrue(ids(search("range", "1")).contains(1));
		assertTrue(ids(search("range", "3")).containsAll(Arrays.asList(6, 9)));
		assertTrue(!ids(search("range", "3")).contains(11));
		// filters add up
		for (JSONObject row : search("keyword", "西湖", "sex", "1", "range", "2")) {
			assertTrue(row.getInt("range") <= 3000 && row.getString("sex").equals("男"));
		}
	}

	@Test
	public void sortsAndPages() throws Exception {
		TestHost.start(TestHost.POSITION);
		String[][] sorts = { { "range", "range", "1" }, { "sell", "tradecount", "-1" }, { "rate", "assessrate", "-1" } };
		for (String[] sort : sorts) {
			List<JSONObject> rows = search("sort", sort[0]);
			assertTrue(rows.size() > 10);
			assertEquals(rows.size(), new java.util.HashSet<Integer>(ids(rows)).size());
			for (int i = 1; i < rows.size(); i++) {
				int order = Integer.parseInt(sort[2]) * Double.compare(rows.get(i).getDouble(sort[1]), rows.get(i - 1).getDouble(sort[1]));
				assertTrue(sort[0] + " " + rows, order >= 0);
				if (order == 0 && !sort[0].equals("range")) {
					// ties: the nearest first
					assertTrue(rows.get(i).getDouble("range") >= rows.get(i - 1).getDouble("range"));
				}
			}
		}
	}
}
