package uz.yt.eimzo.dsv.server.spi.plugin;

import uz.yt.eimzo.dsv.server.provider.ServiceProvider;

/**
 * Задает интерфейс, который должен быть имплементирован а каждом
 * плагине, для его использования системой DSV Server.
 */
public interface EndpointPlugin {

    /**
     * Name under which the plugin is registered and shown in its API text.
     */
    String getName();

    /**
     * Предоставляет версию плагина.
     *
     * @return версия
     */
    String getVersion();

    /**
     * Предоставляет описание функционала плагина.
     *
     * @return описание
     */
    String getDescription();

    /**
     * Предоставляет запрашиваемый плагином веб-контекст.
     *
     * @return веб-контекст
     */
    String getContext();

    /**
     * Вызывается системой для передачи плагину
     * провайдера служб безопасности {@link ServiceProvider}
     * и связанных ресурсов.
     *
     * @param serviceProvider провайдер имплементаций указынных выше для платформы
     */
    void setServiceProvider(ServiceProvider serviceProvider);

    /**
     * Returns human-readable text describing the plugin and its functions.
     */
    String getApiDoc();
}
