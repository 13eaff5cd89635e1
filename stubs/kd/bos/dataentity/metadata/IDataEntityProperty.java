// Stands in for the host platform: a field of an entity; its display name is the field name.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {
    LocaleString getDisplayName();
}
