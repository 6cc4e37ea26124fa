package androidx.databinding;

/**
 * The mapper DataBindingUtil loads: hands it the app's own mapper, as the binding compiler's generated one would.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {

    DataBinderMapperImpl() {
        addMapper(new com.lanmetra.thechurchapp.DataBinderMapperImpl());
    }
}
