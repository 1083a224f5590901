// Stand-in (plain host) for the one kind of mixin a host that cannot weave can still honour: an
// accessor interface. The loaders hand over the mixin configs their mods list; an object the host
// makes through create() is then an instance of a subclass that implements each accessor interface
// aimed at its class, reading and writing the fields its @Accessor names. Other mixins are not applied.
package net.minecraft.client.main;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.lang.classfile.Annotation;
import java.lang.classfile.AnnotationElement;
import java.lang.classfile.AnnotationValue;
import java.lang.classfile.AttributedElement;
import java.lang.classfile.Attributes;
import java.lang.classfile.ClassFile;
import java.lang.classfile.ClassModel;
import java.lang.classfile.MethodModel;
import java.lang.classfile.TypeKind;
import java.lang.constant.ClassDesc;
import java.lang.constant.ConstantDescs;
import java.lang.constant.MethodTypeDesc;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.AccessFlag;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;

public final class AccessorMixins {
    private static final String MIXIN = "Lorg/spongepowered/asm/mixin/Mixin;";
    private static final String ACCESSOR = "Lorg/spongepowered/asm/mixin/gen/Accessor;";

    /** An accessor interface and the field each of its methods reads or writes. */
    private record Accessor(Class<?> type, Map<String, String> fields) {}

    private static final Map<Class<?>, List<Accessor>> ACCESSORS = new ConcurrentHashMap<>();
    private static final Map<Class<?>, MethodHandle> MADE = new ConcurrentHashMap<>();

    private AccessorMixins() {}

    /**
     * Reads a mixin config from the class path and keeps each accessor interface it lists, by target
     * class. @Mixin is kept in the class file only, so the annotations are read from there.
     */
    public static void load(String config) {
        ClassLoader loader = AccessorMixins.class.getClassLoader();
        try (InputStream in = loader.getResourceAsStream(config)) {
            if (in == null) throw new IllegalStateException("No mixin config " + config);
            JsonObject json = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            for (String side : List.of("mixins", "client", "server")) {
                if (!json.has(side)) continue;
                for (JsonElement entry : json.getAsJsonArray(side)) {
                    String name = json.get("package").getAsString() + "." + entry.getAsString();
                    ClassModel model;
                    try (InputStream bytes = loader.getResourceAsStream(name.replace('.', '/') + ".class")) {
                        model = ClassFile.of().parse(bytes.readAllBytes());
                    }
                    // Only an interface of accessors can be honoured without weaving.
                    if (!model.flags().has(AccessFlag.INTERFACE)) continue;
                    Map<String, String> fields = new HashMap<>();
                    for (MethodModel method : model.methods()) {
                        AnnotationValue field = member(method, ACCESSOR, "value");
                        if (field instanceof AnnotationValue.OfString s) fields.put(method.methodName().stringValue(), s.stringValue());
                    }
                    Accessor accessor = new Accessor(Class.forName(name, false, loader), fields);
                    if (member(model, MIXIN, "value") instanceof AnnotationValue.OfArray targets) {
                        for (AnnotationValue target : targets.values()) {
                            ClassDesc desc = ((AnnotationValue.OfClass) target).classSymbol();
                            Class<?> type = Class.forName(desc.packageName() + "." + desc.displayName(), false, loader);
                            ACCESSORS.computeIfAbsent(type, t -> new ArrayList<>()).add(accessor);
                        }
                    }
                }
            }
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException("Could not read mixin config " + config, e);
        }
    }

    /** A member of an annotation on a class or method, kept in its class file or visible at run time. */
    private static @Nullable AnnotationValue member(AttributedElement element, String type, String name) {
        List<Annotation> annotations = new ArrayList<>();
        element.findAttribute(Attributes.runtimeInvisibleAnnotations()).ifPresent(a -> annotations.addAll(a.annotations()));
        element.findAttribute(Attributes.runtimeVisibleAnnotations()).ifPresent(a -> annotations.addAll(a.annotations()));
        for (Annotation a : annotations) {
            if (!a.className().stringValue().equals(type)) continue;
            for (AnnotationElement e : a.elements()) {
                if (e.name().stringValue().equals(name)) return e.value();
            }
        }
        return null;
    }

    /** A new object of {@code type}: made by {@code plain} unless accessor interfaces aim at the type. */
    @SuppressWarnings("unchecked")
    public static <T> T create(Class<T> type, Supplier<T> plain) {
        List<Accessor> accessors = ACCESSORS.get(type);
        if (accessors == null) return plain.get();
        try {
            return (T) MADE.computeIfAbsent(type, t -> implement(t, accessors)).invoke();
        } catch (Throwable e) {
            throw new IllegalStateException("Could not make " + type.getName() + " with its accessors", e);
        }
    }

    /** Defines the subclass as a nestmate of {@code type}, so it reaches the private fields. */
    private static MethodHandle implement(Class<?> type, List<Accessor> accessors) {
        ClassDesc owner = type.describeConstable().orElseThrow();
        byte[] bytes = ClassFile.of().build(ClassDesc.of(type.getName() + "$Accessors"), cb -> {
            cb.withSuperclass(owner).withFlags(ClassFile.ACC_PUBLIC | ClassFile.ACC_FINAL | ClassFile.ACC_SUPER)
                    .withInterfaceSymbols(accessors.stream().map(a -> a.type().describeConstable().orElseThrow()).toList())
                    .withMethodBody(ConstantDescs.INIT_NAME, ConstantDescs.MTD_void, ClassFile.ACC_PUBLIC,
                            code -> code.aload(0).invokespecial(owner, ConstantDescs.INIT_NAME, ConstantDescs.MTD_void).return_());
            for (Accessor accessor : accessors) {
                for (Method method : accessor.type().getDeclaredMethods()) {
                    String name = accessor.fields().get(method.getName());
                    if (name == null || !Modifier.isAbstract(method.getModifiers())) continue;
                    Field field = field(type, name);
                    ClassDesc fieldType = field.getType().describeConstable().orElseThrow();
                    boolean getter = method.getParameterCount() == 0;
                    cb.withMethodBody(method.getName(), MethodTypeDesc.of(method.getReturnType().describeConstable().orElseThrow(),
                            Arrays.stream(method.getParameterTypes()).map(p -> p.describeConstable().orElseThrow()).toArray(ClassDesc[]::new)),
                            ClassFile.ACC_PUBLIC, code -> {
                                code.aload(0);
                                if (getter) code.getfield(owner, name, fieldType).return_(TypeKind.from(fieldType));
                                else code.loadLocal(TypeKind.from(fieldType), 1).putfield(owner, name, fieldType).return_();
                            });
                }
            }
        });
        try {
            MethodHandles.Lookup made = MethodHandles.privateLookupIn(type, MethodHandles.lookup())
                    .defineHiddenClass(bytes, true, MethodHandles.Lookup.ClassOption.NESTMATE);
            return made.findConstructor(made.lookupClass(), MethodType.methodType(void.class));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field field(Class<?> type, String name) {
        try {
            return type.getDeclaredField(name);
        } catch (NoSuchFieldException e) {
            throw new IllegalStateException("Accessor names no field " + name + " of " + type.getName(), e);
        }
    }
}
