package kd.mmc.sfc.common.dailyplan.utils;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.math.NumberUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.sfc.common.mydailyplan.MydailyPlanUtils;

/**
 * 我的日历计划 -- 班组与人员
 */
public class MydailyPlanUtil {

	private MydailyPlanUtil() {
	}

	/**
	 * The manufacturing persons of a class group; an id that names no group ("0") gives none.
	 */
	public static Set<Long> getMydailyPlanManupersonByGroup(String groupId) {
		Set<Long> persons = new HashSet<Long>(16);
		long id = NumberUtils.toLong(groupId);
		DynamicObject group = id == 0L ? null : BusinessDataServiceHelper.loadSingle(id, "mpdm_classgroup");
		if (group != null) {
			for (DynamicObject entry : group.getDynamicObjectCollection("entryentity")) {
				DynamicObject person = entry.getDynamicObject("manuperson");
				if (person != null) {
					persons.add((Long) person.getPkValue());
				}
			}
		}
		return persons;
	}

	/**
	 * The class group of the manufacturing person who is the given platform user, or null.
	 */
	public static DynamicObject getMydailyPlanGroup(long userId) {
		DynamicObject person = BusinessDataServiceHelper.loadSingle("mpdm_manuperson", "id,user,professiona",
				new QFilter[] { new QFilter("user", "=", userId) });
		return MydailyPlanUtils.getClassgroup(person);
	}
}
